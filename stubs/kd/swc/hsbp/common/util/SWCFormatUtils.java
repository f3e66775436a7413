/*
 * Replacement of the SWC base library's format checks: mobile phone, e-mail, and the number of a credentials type
 * (hbss_credentialstype) that has a number format, the resident identity card (number IDCARD).
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class SWCFormatUtils {

    private static final Pattern PHONE = Pattern.compile("^(\\+86-?)?1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dX]$");
    private static final String ID_CARD_TYPE = "IDCARD";
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    private SWCFormatUtils() {
    }

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** The error text when the number does not fit its credentials type's format, else an empty text. */
    public static String certfTypeCheck(String credentialsTypeId, String credentialsNumber) {
        DynamicObject[] types = EntityStore.load("hbss_credentialstype",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(credentialsTypeId))}, null, 1);
        if (types.length == 0 || !ID_CARD_TYPE.equals(types[0].getString("number")) || isIdCard(credentialsNumber)) {
            return "";
        }
        return ResManager.loadKDString("居民身份证号码格式不正确", "SWCFormatUtils_0", "swc-hsbp-common");
    }

    private static boolean isIdCard(String number) {
        if (!ID_CARD.matcher(number).matches()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(number.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_CARD_WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        return ID_CARD_CHECK_CODES.charAt(sum % 11) == number.charAt(17);
    }
}
