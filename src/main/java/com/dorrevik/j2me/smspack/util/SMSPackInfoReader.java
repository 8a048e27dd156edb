/*
 * Builds an SMSPackInfoVO describing which billing SMS to send for a purchase, from a key:value
 * configuration resource packaged in the jar. getSMSPackInfo validates the IDs and amount, then
 * getFeeSMSInfo picks a billing code set. It prefers a set-3 entry whose amount equals the fee,
 * and otherwise takes set 1 or set 2. decodeCode1/2/3 assemble the destination, content, unit
 * price, title and a confirmation type. Depending on that type, getFreeSMSInfo adds a separate
 * free message, or the set-3 confirmation number is used.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * 计费代码信息读取工具类
 * 
 */
public class SMSPackInfoReader {

	/**
	 * Keys of configuration lines; getFieldValue matches a line by prefix, so no key may be the
	 * beginning of another key present in the file.
	 */
	private static final String DJ_SMS_CODE1 = "DJSMSCode1";
	private static final String DJ_SMS_DEST1 = "DJSMSDest1";
	private static final String DJ_SMS_DESC1 = "DJSMSDesc1";

	private static final String DJ_SMS_CODE2 = "DJSMSCode2";
	private static final String DJ_SMS_DEST2 = "DJSMSDest2";
	private static final String DJ_SMS_DESC2 = "DJSMSDesc2";

	private static final String DJ_SMS_FREE_CODE = "DJFreeCode";
	private static final String DJ_SMS_FREE_DEST = "DJFreeDest";

	private static final String DJ_SMS_SHORT_CODE1 = "DJSMSShortCode1";
	private static final String DJ_SMS_SHORT_CODE2 = "DJSMSShortCode2";

	private static final String DJ_SMS_DESC3 = "DJSMSDesc3";
	private static final String DJ_SMS_CODE3 = "DJSMSCode3";
	private static final String DJ_SMS_DEST3 = "DJSMSDest3";
	private static final String DJ_SMS_SHORT_CODE3 = "DJSMSShortCode3";
	private static final String DJ_SMS_CHAN3 = "DJSMSChan3";
	private static final String DJ_SMS_FREE3 = "DJSMSFree3";

	// 最大cpId、gameId、channelId组合(按62进制转换,最大为zzzzz <-> 916132831)
	private static final int MAX_CODE_INTEGER = 916132831;

	/**
	 * 封装免费代码内容与目的号码
	 * 
	 * @param cpId
	 * @param gameId
	 * @param actionId
	 * @param eqpId
	 * @param feeCode
	 * @return [0]目的号码,[1]免费代码内容
	 * @throws IllegalArgumentException
	 */
	private static String[] getFreeSMSInfo(String cpId, String gameId,
			String actionId, String eqpId, int feeCode) {
		// Reads the encoded DJFreeCode and DJFreeDest values. The code has the form "head|tail",
		// and the content becomes head, then the four IDs, then tail, "-" and the fee. Any
		// failure, such as a missing key or a code without '|', becomes IllegalArgumentException.
		try {
			String info = readBinRaw();
			// 免费号码
			String freecode = decodeInfo(getFieldValue(info, DJ_SMS_FREE_CODE));
			String freedest = decodeInfo(getFieldValue(info, DJ_SMS_FREE_DEST));
			int pos;
			if (freecode.indexOf(';') > 0) {
				// 如果有多组号码、内容，则随机取其中之一
				String[] codeArray = split(freecode, ";");
				String[] destArray = split(freedest, ";");

				// With several ';'-separated entries, the current time modulo the entry count
				// picks one. The same index selects the destination, so both lists must have
				// matching order and length.
				int index = (int) (System.currentTimeMillis() % codeArray.length);
				freecode = codeArray[index];
				freedest = destArray[index];
			}
			pos = freecode.indexOf('|');
			String content = new StringBuffer()
					.append(freecode.substring(0, pos)).append(cpId)
					.append(gameId).append(actionId).append(eqpId)
					.append(freecode.substring(pos + 1)).append("-")
					.append(feeCode).toString();

			return new String[] { freedest, content };
		} catch (Exception ex) {
			throw new IllegalArgumentException("未找到免费代码！");
		}

	}

	/**
	 * 封装计费代码内容与目的号码 <br>
	 * 
	 * 优先返回与金额匹配的号码3，否则随机返回号码1或号码2；<br>
	 * 当为精确号码时
	 * <p>
	 * 格式为X10086<BR>
	 * <p>
	 * 即号码头标识加10086<BR>
	 * <p>
	 * @param cpId
	 *            厂商ID
	 * @param gameId
	 *            游戏ID
	 * @param actionId
	 *            动作ID
	 * @param eqpId
	 *            机型ID
	 * @param feeCode
	 *            计费金额
	 * @return [0]复杂号码或目标号码,[1]计费代码,[2]单价,[3]短信名称,[4]免费号码类型(1为分步、0为非分步、2为使用计费码确认),[5]确认号码(仅类型2)
	 * @throws IllegalArgumentException
	 */
	private static String[] getFeeSMSInfo(String cpId, String gameId,
			String actionId, String eqpId, int feeCode) {
		try {
			String packInfo = readBinRaw();
			// 计费号码
			String code1 = getFieldValue(packInfo, DJ_SMS_CODE1);
			String code2 = getFieldValue(packInfo, DJ_SMS_CODE2);
			String code3 = getFieldValue(packInfo, DJ_SMS_CODE3);
			
			String codeStr;
			boolean finded = false;
			String[] codes;
			String prefix = null;
			String money = null;
			int pos;
			Vector prefixVector = null;
			// 号码3按金额匹配前缀
			if (code3 != null && code3.length() != 0) {
				codeStr = decodeInfo(code3);
				codes = split(codeStr, ";");
				prefixVector = new Vector();
				int count = codes.length;
				for (int i = 0; i < count; i++) {
					pos = codes[i].indexOf("|");
					if (pos > 0) {
						prefix = codes[i].substring(0, pos);
						money = codes[i].substring(pos + 1);
						if (feeCode == Integer.parseInt(money)) {
							finded = true;
							prefixVector.addElement(prefix);
						}
					}
				}
			}

			if ((code1 == null || code1.length() == 0)
					&& (code2 == null || code2.length() == 0) && !finded) {
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}
			// A matching set-3 prefix always wins over sets 1 and 2, and one of several matches is
			// chosen at random.
			if (finded) {
				Random rand = new Random();
				prefix = (String) prefixVector.elementAt(rand
						.nextInt(prefixVector.size()));
				return decodeCode3(packInfo, prefix, String.valueOf(feeCode),
						cpId, gameId, actionId, eqpId);
			}

			// Set 2 is used when the current millisecond count ends in 0–4 or set 1 is empty;
			// otherwise set 1 is used. Set 2 cannot be empty here when set 1 is too, because the
			// check above rejects that case.
			if ((code2 != null && code2.length() > 0 && System
					.currentTimeMillis() % 10 < 5)
					|| (code1 == null || code1.length() == 0)) {
				return decodeCode2(packInfo, code2, cpId, gameId, actionId,
						eqpId);
			} else {
				return decodeCode1(packInfo, code1, cpId, gameId, actionId,
						eqpId);
			}
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("未找到收费代码！");
		}

	}

	/**
	 * The title is DJSMSDesc3 with its first "#MONEY#" replaced by the amount, e.g. "Pay #MONEY#"
	 * becomes "Pay 10". Content is the prefix plus either the base-62 form of cpId, gameId and
	 * channel, or all four IDs followed by the channel. Type "2" tells getSMSPackInfo to confirm
	 * by resending the billing content to the DJSMSFree3 number returned at index 5.
	 */
	private static String[] decodeCode3(String packInfo, String prefix,
			String money, String cpId, String gameId, String actionId,
			String eqpId) {
		String dest3 = decodeInfo(getFieldValue(packInfo, DJ_SMS_DEST3));
		String desc3 = getFieldValue(packInfo, DJ_SMS_DESC3);
		StringBuffer buf = new StringBuffer();
		final String tmp = "#MONEY#";
		int pos = desc3.indexOf(tmp);
		buf.append(desc3.substring(0, pos));
		buf.append(money);
		buf.append(desc3.substring(pos + tmp.length()));
		desc3 = buf.toString();

		boolean isShortCode3 = "1".equals(getFieldValue(packInfo,
				DJ_SMS_SHORT_CODE3));
		String channel = decodeInfo(getFieldValue(packInfo, DJ_SMS_CHAN3));

		String content;
		if (isShortCode3) {
			// 使用短代号码,渠道号码还原
			content = new StringBuffer().append(prefix)
					.append(getWordsFromNumber(cpId, gameId, channel))
					.toString();
		} else {
			content = new StringBuffer().append(prefix).append(cpId)
					.append(gameId).append(actionId).append(eqpId)
					.append(channel).toString();

		}
		// 确认短信目的号码
		String cofm = decodeInfo(getFieldValue(packInfo, DJ_SMS_FREE3));

		return new String[] { dest3, content, money, desc3, "2", cofm };

	}

	/**
	 * Builds the set-1 result with unit price "1".
	 */
	private static String[] decodeCode1(String packInfo, String code1,
			String cpId, String gameId, String actionId, String eqpId) {
		code1 = decodeInfo(code1);
		String dest1 = decodeInfo(getFieldValue(packInfo, DJ_SMS_DEST1));
		String desc1 = getFieldValue(packInfo, DJ_SMS_DESC1);
		String shortCode1Str = getFieldValue(packInfo, DJ_SMS_SHORT_CODE1);
		boolean isShortCode1 = "1".equals(shortCode1Str);
		int pos1;
		// The entry index comes from the current time modulo the count. It also selects the
		// destination, the title and, when present, the per-entry short-code flag, so these lists
		// must line up with the codes.
		if (code1.indexOf(';') > 0) {
			// 如果有多组号码、内容，则随机取其中之一
			String[] code1Array = split(code1, ";");
			String[] dest1Array = split(dest1, ";");
			String[] desc1Array = split(desc1, ";");

			int index = (int) (System.currentTimeMillis() % code1Array.length);
			if (shortCode1Str != null && shortCode1Str.length() > 0) {
				String[] shortCode1Array = split(shortCode1Str, ";");
				isShortCode1 = "1".equals(shortCode1Array[index]);
			}
			code1 = code1Array[index];
			dest1 = dest1Array[index];
			desc1 = desc1Array[index];
		}

		// A destination starting with 'X' or 'x' marks an exact number. The marker is stripped
		// from the returned destination, content is only the part before '|', and type "1"
		// requests a separate free SMS. Otherwise type is "0". Example: code "AB|77" with IDs 001,
		// 002, 03, 000 and no short code gives "AB0010020300077".
		boolean isExact = dest1.toUpperCase().startsWith("X");
		pos1 = code1.indexOf('|');
		String content;
		if (isExact) {
			// 精确号码,无渠道号码
			content = code1.substring(0, pos1);
		} else if (isShortCode1) {
			// 使用短代号码,渠道号码还原
			content = new StringBuffer()
					.append(code1.substring(0, pos1))
					.append(getWordsFromNumber(cpId, gameId,
							code1.substring(pos1 + 1))).toString();
		} else {
			content = new StringBuffer().append(code1.substring(0, pos1))
					.append(cpId).append(gameId).append(actionId).append(eqpId)
					.append(code1.substring(pos1 + 1)).toString();
		}

		return new String[] { isExact ? dest1.substring(1) : dest1, content,
				"1", desc1, isExact ? "1" : "0" };
	}

	/**
	 * Same selection and content rules as decodeCode1, applied to the set-2 keys, with unit price
	 * "2".
	 */
	private static String[] decodeCode2(String packInfo, String code2,
			String cpId, String gameId, String actionId, String eqpId) {
		code2 = decodeInfo(code2);
		String dest2 = decodeInfo(getFieldValue(packInfo, DJ_SMS_DEST2));
		String desc2 = getFieldValue(packInfo, DJ_SMS_DESC2);
		String shortCode2Str = getFieldValue(packInfo, DJ_SMS_SHORT_CODE2);
		boolean isShortCode2 = "1".equals(shortCode2Str);
		int pos2;
		if (code2.indexOf(';') > 0) {
			// 如果有多组号码、内容，则随机取其中之一
			String[] code2Array = split(code2, ";");
			String[] dest2Array = split(dest2, ";");
			String[] desc2Array = split(desc2, ";");

			int index = (int) (System.currentTimeMillis() % code2Array.length);

			if (shortCode2Str != null && shortCode2Str.length() > 0) {
				String[] shortCode2Array = split(shortCode2Str, ";");
				isShortCode2 = "1".equals(shortCode2Array[index]);
			}
			code2 = code2Array[index];
			dest2 = dest2Array[index];
			desc2 = desc2Array[index];
		}
		pos2 = code2.indexOf('|');

		boolean isExact = dest2.toUpperCase().startsWith("X");
		String content;
		if (isExact) {
			// 精确号码
			content = code2.substring(0, pos2);
		} else if (isShortCode2) {
			// 使用短代号码,内容编码还原
			content = new StringBuffer()
					.append(code2.substring(0, pos2))
					.append(getWordsFromNumber(cpId, gameId,
							code2.substring(pos2 + 1))).toString();
		} else {
			content = new StringBuffer().append(code2.substring(0, pos2))
					.append(cpId).append(gameId).append(actionId).append(eqpId)
					.append(code2.substring(pos2 + 1)).toString();
		}
		return new String[] { isExact ? dest2.substring(1) : dest2, content,
				"2", desc2, isExact ? "1" : "0" };
	}

	/**
	 * 读取代码信息并分析封装成计费代码信息实体
	 * 
	 * @param cpId
	 * @param gameId
	 * @param actionId
	 * @param eqpId
	 * @param feeCode
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static SMSPackInfoVO getSMSPackInfo(String cpId, String gameId,
			String actionId, String eqpId, int feeCode)
			throws IllegalArgumentException {
		// 1.输入判断 输入不合法时抛出异常
		verifyParams(cpId, gameId, actionId, eqpId, feeCode);

		// 2.实体封装
		SMSPackInfoVO smsPackInfo = new SMSPackInfoVO();

		// 读入号码
		if (eqpId == null) {
			eqpId = "000"; // 未指定机型时默认000
		}
		// Defaults are applied after verifyParams, which accepts null for both IDs. The generated
		// content therefore always carries a 2-digit action ID and a 3-digit device ID.
		if (actionId == null) {
			actionId = "00";
		}

		// 分析封装计费信息号码
		String[] feeNumInfo = getFeeSMSInfo(cpId, gameId, actionId, eqpId,
				feeCode);
		smsPackInfo.setFeeSMSNum(feeNumInfo[0]);// 计费代码目的号码
		smsPackInfo.setFeeSMSContent(feeNumInfo[1]);// 计费代码内容

		int price = Integer.parseInt(feeNumInfo[2]);
		smsPackInfo.setFeeSMSUnitPrice(price);// 计费代码单价(第几条短信)
		smsPackInfo.setFeeSMSTitle(feeNumInfo[3]);// 计费代码标题

		// Message count is the fee divided by the unit price. For fee 10, set 1 gives 10 messages
		// and set 2 gives 5. Set 3 gives 1, because its price equals the fee.
		smsPackInfo.setFeeSMSCnt(feeCode / price);// 计费代码条数

		// 分析封装免费信息号码
		if ("1".equals(feeNumInfo[4])) {// 分步支付时使用免费号码
			// Type "1" adds the separate free message. Type "2" reuses the billing content as the
			// confirmation, sent to the set-3 confirmation number, and sets needConfirm. Type "0"
			// leaves the free fields unset.
			String[] freeNumInfo = getFreeSMSInfo(cpId, gameId, actionId,
					eqpId, feeCode);
			smsPackInfo.setFreeSMSNum(freeNumInfo[0]);// 免费代码目的号码号码
			smsPackInfo.setFreeSMSContent(freeNumInfo[1]);// 免费代码内容
		} else if ("2".equals(feeNumInfo[4])) {// 使用计费码作为确认
			smsPackInfo.setFreeSMSNum(feeNumInfo[5]);// 免费代码目的号码号码
			smsPackInfo.setFreeSMSContent(smsPackInfo.getFeeSMSContent());// 免费代码内容
			smsPackInfo.setNeedConfirm(true);
		}
		return smsPackInfo;
	}

	/**
	 * Accepts anything Integer.parseInt accepts, including a leading minus sign; verifyParams
	 * pairs it with exact length checks.
	 */
	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 参数验证<br>
	 * 
	 * cpId gameId = 3位数字, actionId = 2位数字, eqpId = 3位数字, feeCode 为1~30之间的偶数
	 * 
	 * @param cpId
	 * @param gameId
	 * @param actionId
	 * @param eqpId
	 * @param feeCode
	 * @throws IllegalArgumentException
	 */
	private static void verifyParams(String cpId, String gameId,
			String actionId, String eqpId, int feeCode)
			throws IllegalArgumentException {
		// cpId and gameId must be present, 3 characters long and numeric. actionId and eqpId may
		// be null; otherwise they must be 2 and 3 numeric characters. feeCode must be even and
		// between 2 and 30, so 12 passes while 0, 7 and 32 fail.
		if (cpId == null || gameId == null || cpId.length() != 3
				|| gameId.length() != 3 || !isNumeric(cpId)
				|| !isNumeric(gameId)) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
		if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
			throw new IllegalArgumentException("无效动作ID！");
		}
		if (eqpId != null && (eqpId.length() != 3 || !isNumeric(eqpId))) {
			throw new IllegalArgumentException("无效机型ID！");
		}
		if (feeCode <= 0 || feeCode > 30) {
			throw new IllegalArgumentException("无效计费金额！");
		} else if (feeCode % 2 != 0) { // 计费金额需为2的倍数
			throw new IllegalArgumentException("无效计费金额！");
		}

	}

	/**
	 * 返回整个号码文件内容
	 * 
	 * @return
	 */
	private static String readBinRaw() throws IOException {
		// Loads the whole "/dcn.bin" jar resource, decoding each 512-byte chunk as UTF-8, and
		// closes the stream even on error. Carriage returns become spaces, so CRLF and LF files
		// both split on '\n', and getFieldValue's trim removes the leftover space.
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			Object obj = new Object();
			is = obj.getClass().getResourceAsStream("/dcn.bin");
			byte[] bytes = new byte[512];
			int len = 0;
			while ((len = is.read(bytes)) > 0) {
				sb.append(new String(bytes, 0, len, "UTF-8"));
			}
		} finally {
			if (is != null)
				is.close();
		}
		// 不同平台Line SEP不尽相同
		return sb.toString().replace('\r', ' ');
	}

	/**
	 * 从源串中获取某一行key的value
	 */
	private static String getFieldValue(String src, String key) {
		// Scans '\n'-terminated lines in order. It returns everything after the first ':' of the
		// first trimmed line that starts with key, or null if no line matches.
		String line;
		int prevPos = 0;
		int pos = src.indexOf("\n");
		while (pos > 0) {
			line = src.substring(prevPos, pos).trim();
			if (line.startsWith(key)) {
				return line.substring(line.indexOf(':') + 1);
			}
			prevPos = pos + 1;
			pos = src.indexOf("\n", prevPos);
		}
		return null;
	}

	
	/**
	 * Split strings.
	 * 
	 * @param s
	 * @param token
	 * @return strs
	 */
	private static String[] split(String s, String token) {
		// Splits on every occurrence of token and keeps empty pieces. For example, split("a;;b",
		// ";") gives ["a", "", "b"], a trailing token adds a final "", and a string without the
		// token gives one element.
		Vector chips = new Vector();

		int form = 0, start, len = token.length();

		while (s.indexOf(token, form) >= form) {
			start = s.indexOf(token, form);

			if (start == form)
				chips.addElement("");
			else
				chips.addElement(s.substring(form, start));
			form = start + len;
		}

		if (form < s.length())
			chips.addElement(s.substring(form));
		else
			chips.addElement("");
		String strs[] = new String[chips.size()];
		chips.copyInto(strs);

		return strs;
	}

	/**
	 * 号码/内容的混杂解码
	 * 
	 * @param info 编码后的号码/内容
	 * @return 解码后的号码/内容
	 */
	private static String decodeInfo(String info) {
		// Drops the last character, then maps each digit and upper-case letter three places back
		// within its own range, wrapping ('0'–'2' to '7'–'9', 'A'–'C' to 'X'–'Z'). Other bytes
		// pass through unchanged. A null value, as returned for a missing key, throws
		// NullPointerException.
		String nStr = info.substring(0, info.length() - 1);
		byte[] bytes = nStr.getBytes();
		byte[] nbytes = new byte[bytes.length];
		byte b;
		for (int i = 0; i < bytes.length; i++) {
			b = bytes[i];
			if (b >= 48 && b <= 57) {
				b = (byte) (b <= '2' ? b + 7 : b - 3);
			} else if (b >= 65 && b <= 90) {
				b = (byte) (b <= 'C' ? b + 23 : b - 3);
			}
			nbytes[i] = b;
		}

		return new String(nbytes);
	}

	
	
	/**
	 * 根据号码获取62进制字符串（不足5位前补0）
	 * 
	 * @param cpId 厂商编号
	 * @param gameId 游戏编号
	 * @param channelId 渠道编号
	 * @return 62进制编码后的字符串
	 */
	private static String getWordsFromNumber(String cpId, String gameId,
			String channelId) {
		// Concatenates the three IDs into one decimal number, rejecting values above
		// MAX_CODE_INTEGER. It writes the number in base 62 using 0–9, A–Z, a–z, left-padded with
		// '0' to five characters. Example: "001", "002", "03" give 100203 = 26·62² + 4·62 + 11,
		// digits Q, 4, B, so the result is "00Q4B".
		int number = Integer.parseInt(cpId + gameId + channelId);
		if (number > MAX_CODE_INTEGER) {
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:"
					+ gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
		}
		final byte ten = 10;
		final byte fifty = 36;
		final byte sixty = 62;
		byte[] bytes = new byte[200];
		int i = 0, x;
		byte b;

		// Emits digits least significant first and stops once the remaining value is below 62, so
		// a value of zero still yields one '0'.
		while (true) {
			x = number % 62;
			if (x >= ten && x < fifty) {
				b = (byte) (x - ten + 65);
			} else if (x >= fifty && x < sixty) {
				b = (byte) (x - fifty + 97);
			} else {
				b = (byte) (x - 0 + 48);
			}
			bytes[i++] = b;
			if (number < sixty) {
				break;
			}
			number = (number - x) / 62;
		}
		// trim if need
		String retVal = new String(reverseAndTrim(bytes));
		int diff = 5 - retVal.length();
		if (diff == 0) {
			return retVal;
		} else {
			StringBuffer sb = new StringBuffer();
			for (int n = 0; n < diff; n++) {
				sb.append('0');
			}
			sb.append(retVal);
			return sb.toString();
		}
	}

	/**
	 * 对字节数组反序并去除空字节
	 * 
	 * @param bytes 字节数组
	 * @return 反序并去除空字节后的新数组
	 */
	private static byte[] reverseAndTrim(byte[] bytes) {
		// Reverses the array and keeps its last length bytes, where length counts the positive
		// bytes. Digits fill the buffer from index 0 and the unused tail stays zero, so after
		// reversal the digits sit at the end in most-significant-first order.
		byte[] reversed = new byte[bytes.length];
		int length = 0;
		byte b;
		for (int i = 0; i < bytes.length; i++) {
			b = bytes[i];
			if (b > 0) {
				length++;
			}
			reversed[bytes.length - i - 1] = b;
		}
		byte[] trimmed = new byte[length];
		for (int i = 0; i < length; i++) {
			trimmed[i] = reversed[reversed.length - length + i];
		}
		return trimmed;
	}
}
