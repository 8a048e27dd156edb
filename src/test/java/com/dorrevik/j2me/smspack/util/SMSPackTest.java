package com.dorrevik.j2me.smspack.util;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Checks the SMS pack reader through SMSPackExample.info, and the record store helpers in RmsUtil.
 * The tests cover rejection of malformed ids and fees, the choice of fee code by price, and the
 * message text each code builds. They also check which fields survive a save after a partial
 * payment and after a full one.
 */
public class SMSPackTest {

    /** Fee 6 matches no code 3 price, so code 1 or 2 is taken at random: retry until the wanted one. */
    private static SMSPackInfoVO code(int price, String cpId) throws Throwable {
        SMSPackInfoVO v;
        // The loop has no retry limit; it ends only when a result with the wanted unit price comes
        // back.
        do {
            v = SMSPackExample.info(cpId, "203", "01", "002", 6);
        } while (v.getFeeSMSUnitPrice() != price);
        return v;
    }

    @Test
    public void rejectsBadParameters() {
        // Each row differs in one field from the accepted ids used elsewhere (cpId "101", gameId
        // "203", actionId "01", eqpId "002"). The four faults are a two-digit cpId, a letter in
        // gameId, a one-character actionId and a two-character eqpId.
        String[][] bad = {{"10", "203", null, null}, {"101", "2x3", null, null}, {"101", "203", "1", null},
                {"101", "203", null, "02"}};
        for (String[] p : bad) {
            assertThrows(IllegalArgumentException.class, () -> SMSPackExample.info(p[0], p[1], p[2], p[3], 4));
        }
        // Fees 3 and 32 are rejected even with valid ids.
        for (int fee : new int[] {3, 32}) {
            assertThrows(IllegalArgumentException.class, () -> SMSPackExample.info("101", "203", null, null, fee));
        }
    }

    @Test
    public void feeWithCode3PriceTakesCode3WithConfirmationElseCode1Or2() throws Throwable {
        // Fee 20 equals a code 3 price. So one message of 20 goes to the code 3 number, the free
        // number carries the same content, and confirmation is needed.
        SMSPackInfoVO v = SMSPackExample.info("101", "203", null, null, 20);
        assertEquals("10669903", v.getFeeSMSNum());
        assertEquals("JDB10120300000003", v.getFeeSMSContent());
        assertEquals("Full game 20 yuan", v.getFeeSMSTitle());
        assertEquals(20, v.getFeeSMSUnitPrice());
        assertEquals(1, v.getFeeSMSCnt());
        assertEquals("10669909", v.getFreeSMSNum());
        assertEquals(v.getFeeSMSContent(), v.getFreeSMSContent());
        assertTrue(v.isNeedConfirm());
        // Fee 6 has no code 3 price. Whichever of code 1 or 2 is picked, unit price times message
        // count is 6 and the unit price is below 3.
        v = SMSPackExample.info("101", "203", null, null, 6);
        assertEquals(6, v.getFeeSMSUnitPrice() * v.getFeeSMSCnt());
        assertTrue(v.getFeeSMSUnitPrice() < 3);
    }

    @Test
    public void exactNumberSendsPrefixOnlyAndStepsWithFreeCode() throws Throwable {
        // With code 1 the fee message is only the short prefix, sent six times at price 1. The
        // free message carries the full content ending in -6, matching the six sends, and needs no
        // confirmation.
        SMSPackInfoVO v = code(1, "101");
        assertEquals("10669901", v.getFeeSMSNum());
        assertEquals("JD1", v.getFeeSMSContent());
        assertEquals(6, v.getFeeSMSCnt());
        assertEquals("10669900", v.getFreeSMSNum());
        assertEquals("JDF10120301002001-6", v.getFreeSMSContent());
        assertFalse(v.isNeedConfirm());
    }

    @Test
    public void shortCodeAppendsFiveBase62Digits() throws Throwable {
        // The five characters after "JD2" change with the cpId: "101" and "000" give different
        // suffixes.
        assertEquals("JD26qdWT", code(2, "101").getFeeSMSContent());
        assertEquals("JD200qoD", code(2, "000").getFeeSMSContent());
    }

    @Test
    public void recordKeepsSendingStateOnlyWhileUnpaid() throws Throwable {
        // A payment of 10 out of 20 leaves the pay flag false. The reloaded record then matches
        // the saved object on every declared no-argument method, the getters among them.
        SMSPackInfoVO v = SMSPackExample.info("101", "203", "01", null, 20);
        v.setPayedMoney(10);
        v.setSendedCnt(1);
        v.setLastSendFreeTime(1234567890123L);
        RmsUtil.savePayResult(v, "101", "203", "01", 20);
        assertFalse(RmsUtil.isPayFinish("101", "203", "01", 20));
        SMSPackInfoVO r = RmsUtil.loadFromRecordStore("101", "203", "01", 20);
        for (Method m : SMSPackInfoVO.class.getDeclaredMethods()) {
            if (m.getParameterCount() == 0) {
                assertEquals(m.getName(), m.invoke(v), m.invoke(r));
            }
        }
        // Once paid in full, the record keeps the paid amount, but the fee SMS number reads back
        // null.
        v.setPayedMoney(20);
        RmsUtil.savePayResult(v, "101", "203", "01", 20);
        assertTrue(RmsUtil.isPayFinish("101", "203", "01", 20));
        r = RmsUtil.loadFromRecordStore("101", "203", "01", 20);
        assertEquals(20, r.getPayedMoney());
        assertNull(r.getFeeSMSNum());
    }
}
