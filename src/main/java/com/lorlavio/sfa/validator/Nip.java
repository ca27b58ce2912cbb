package com.lorlavio.sfa.validator;

/**
 * Polish tax number (NIP): 10 digits, the last one a check digit.
 */
public class Nip {
    private static final int[] WEIGHTS = { 6, 5, 7, 2, 3, 4, 5, 6, 7 };

    /**
     * The first nine digits times their weights, summed, modulo 11 must equal the last digit; a
     * remainder of 10 is never valid. Null or anything but exactly 10 digits is invalid.
     */
    public static boolean isValid(String nip) {
        // Java's \d matches only ASCII digits, so every charAt(i) - '0' below is 0 to 9.
        if (nip == null || !nip.matches("\\d{10}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += WEIGHTS[i] * (nip.charAt(i) - '0');
        }
        // Example: "123456789" sums to 230, and 230 % 11 = 10, so no tenth digit makes it valid.
        return sum % 11 == nip.charAt(9) - '0';
    }
}
