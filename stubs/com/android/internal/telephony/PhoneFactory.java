/*
 * Stand-in for the platform's internal telephony, which is not here: hands out the one Phone
 * that stands for the modem (see Phone).
 */
package com.android.internal.telephony;

public class PhoneFactory {
    private static final Phone sPhone = new Phone();

    public static Phone getDefaultPhone() {
        return sPhone;
    }
}
