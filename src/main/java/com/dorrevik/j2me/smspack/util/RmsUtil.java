/*
 * Persists per-purchase SMS billing progress in a MIDP record store, so a payment can resume or be
 * recognised as complete across runs. Each cpId/gameId/actionId triple maps to its own store
 * holding one record. That record is a 4-byte paid amount, followed by the SMSPackInfoVO sending
 * state only while that amount is below the fee. savePayResult writes the record, isPayFinish
 * reads just the paid amount, and loadFromRecordStore rebuilds the VO. All three open the store
 * through getRecordStore and close it in a finally block before returning.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 本地缓存工具类
 *
 */
public class RmsUtil {
    /**
     * Every read and write targets record ID 1. savePayResult adds a record only when the store is
     * empty, and the first record in a freshly created store gets ID 1, so later setRecord calls
     * overwrite that same slot.
     */
    final private static int recordId = 1;

    /**
     * Opens the store for one purchase, creating it if absent. A null or empty actionId is
     * replaced by "00" so it names the same store as an unspecified action. The store is opened
     * with AUTHMODE_ANY and writable set to true. Any failure is printed and yields null, which
     * makes isPayFinish return false, loadFromRecordStore return null and savePayResult do
     * nothing.
     */
    private static RecordStore getRecordStore(String cpId, String gameId,
            String actionId) {
        if (actionId == null || actionId.length() == 0) {
            actionId = "00";
        }
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(getRecordStoreName(cpId, gameId,
                    actionId), true, RecordStore.AUTHMODE_ANY, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rms;
    }

    /**
     * Joins "dcn" and the three IDs with no separator, e.g. "001", "002", "03" give "dcn00100203".
     * The actionId is used as given here; only getRecordStore substitutes "00".
     */
    public static String getRecordStoreName(String cpId, String gameId,
            String actionId) {
        StringBuffer sb = new StringBuffer();
        sb.append("dcn").append(cpId).append(gameId).append(actionId);
        return sb.toString();
    }

    /**
     * 通过本地缓存检查是否已完成计费
     *
     * @param cpId
     * @param gameId
     * @param actionId
     * @param fee
     * @return
     */
    public static boolean isPayFinish(String cpId, String gameId,
            String actionId, int fee) {
        // Completion is decided only by comparing the stored paid amount with fee: stored 10 with
        // fee 10 gives true, stored 6 gives false. A missing store, an empty store or a read error
        // all leave the result false.
        RecordStore recordStore = RmsUtil
                .getRecordStore(cpId, gameId, actionId);
        if (recordStore == null)
            return false;
        boolean success = false;
        try {
            if (recordStore.getNumRecords() == 0) {
            } else {
                // Sizes the buffer from the stored record so getRecord copies it whole; only the
                // leading int is read and any sending state after it is ignored.
                byte[] buf = new byte[recordStore.getRecordSize(recordId)];
                int len = recordStore.getRecord(recordId, buf, 0);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, len);
                DataInputStream dis = new DataInputStream(bis);
                int payedMoney = 0;
                payedMoney = dis.readInt(); // 已付金额
                bis.close();
                dis.close();
                success = payedMoney >= fee;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * 从本地缓存加载SMSPackInfo信息
     *
     * @param cpId
     * @param gameId
     * @param actionId
     * @param fee
     * @return
     */
    public static SMSPackInfoVO loadFromRecordStore(String cpId,
            String gameId, String actionId, int fee) {
        // Returns null when the store cannot be opened, holds no record, or parsing fails;
        // otherwise returns a VO whose paid amount is always set.
        RecordStore recordStore = RmsUtil
                .getRecordStore(cpId, gameId, actionId);
        if (recordStore == null)
            return null;
        SMSPackInfoVO smsPackInfo = null;
        try {
            if (recordStore.getNumRecords() == 0) {
            } else {
                byte[] buf = new byte[recordStore.getRecordSize(recordId)];
                int len = recordStore.getRecord(recordId, buf, 0);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, len);
                DataInputStream dis = new DataInputStream(bis);
                smsPackInfo = new SMSPackInfoVO();
                int payedMoney = 0;
                payedMoney = dis.readInt(); // 已付金额
                smsPackInfo.setPayedMoney(payedMoney);
                // Sending state is present only when the saved amount was below the fee, so the
                // code checks both the amount and that the record is longer than the 4-byte int.
                // Fields must be read in exactly the order savePayResult writes them.
                if (payedMoney < fee && buf.length > 4) {// 未付足时读取发送状态
                    smsPackInfo.setFeeSMSUnitPrice(dis.readInt());// 计费代码单价(第几条短信)
                    smsPackInfo.setFeeSMSNum(dis.readUTF());// 计费代码目的号码
                    smsPackInfo.setFeeSMSContent(dis.readUTF());// 计费代码内容
                    smsPackInfo.setFeeSMSTitle(dis.readUTF());// 计费代码标题

                    smsPackInfo.setFeeSMSCnt(dis.readInt());// 计费代码条数
                    smsPackInfo.setFreeSMSNum(dis.readUTF());// 免费代码目的号码号码
                    smsPackInfo.setFreeSMSContent(dis.readUTF());// 免费代码内容
                    smsPackInfo.setNeedConfirm(dis.readBoolean());// 应答时是否需要getConfirmation()
                    smsPackInfo.setSendedCnt(dis.readInt());// 已发短信条数
                    smsPackInfo.setLastSendFreeTime(dis.readLong());// 最近免费短信发送时间戳
                }
                bis.close();
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly filled VO from a short or malformed record is discarded rather than
            // returned.
            smsPackInfo = null;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return smsPackInfo;
    }

    /**
     * 保存支付结果
     *
     * @param smsPackInfo
     * @param cpId
     * @param gameId
     * @param actionId
     * @param fee
     */
    public static void savePayResult(SMSPackInfoVO smsPackInfo, String cpId,
            String gameId, String actionId, int fee) {
        // Saving is skipped without notice if the store cannot be opened.
        RecordStore recordStore = RmsUtil
                .getRecordStore(cpId, gameId, actionId);
        if (recordStore == null)
            return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // 已付足时只记录支付金额
            dos.writeInt(smsPackInfo.getPayedMoney()); // 已支付金额
            // Uses the same fee comparison as loadFromRecordStore, so a fully paid purchase
            // shrinks to a 4-byte record. writeUTF needs non-null strings, so every string field
            // must be set before an unpaid state is saved.
            if (smsPackInfo.getPayedMoney() < fee) { // 未付足时保存发送状态
                dos.writeInt(smsPackInfo.getFeeSMSUnitPrice());// 计费代码单价(第几条短信)
                dos.writeUTF(smsPackInfo.getFeeSMSNum());// 计费代码目的号码
                dos.writeUTF(smsPackInfo.getFeeSMSContent());// 计费代码内容
                dos.writeUTF(smsPackInfo.getFeeSMSTitle());// 计费代码标题
                dos.writeInt(smsPackInfo.getFeeSMSCnt());// 计费代码条数
                dos.writeUTF(smsPackInfo.getFreeSMSNum());// 免费代码目的号码号码
                dos.writeUTF(smsPackInfo.getFreeSMSContent());// 免费代码内容
                dos.writeBoolean(smsPackInfo.isNeedConfirm());// 应答时是否需要getConfirmation()
                dos.writeInt(smsPackInfo.getSendedCnt());// 已发短信条数
                dos.writeLong(smsPackInfo.getLastSendFreeTime());// 最近免费短信发送时间戳
            }

            byte[] data = bos.toByteArray();

            // The first save adds the record and later saves overwrite it, so the store holds a
            // single record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

}
