/*
 * Masks an email by keeping the first three characters before "@", appending "xxxx" and then the
 * domain; null input, input without "@", or shorter local parts are returned unchanged.
 */
package com.fenvora.finnsys.activity;

class EmailMasker {

    static String maskEmail(String email){

        if (email != null && email.contains("@")) {
            String[] data = email.split("@");
            String firstPart = data[0];
            String secondPart = data[1];
            if (firstPart.length() < 3) {
                return email;
            }
            return firstPart.substring(0, 3) + "xxxx" + "@" + secondPart;
        }
        return email;
    }
}
