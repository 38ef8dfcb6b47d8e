/*
 * Constants for the legacy billing flow. Both enums read the store's integer codes by ordinal, so
 * the order of their constants must match those codes.
 */
package jp.co.soltavex.legend.android;

import app.util.Logger;

/**
 * 課金の定数: the "local" server of environment 3 and the legacy in-app billing codes.
 */
public class BillingConstants {

    /** The "local" game server (environment 3). */
    public static final String HOST = "local.game-server.example";

    /** Purchase state of an order in the legacy store's signed data. */
    public enum PurchaseState {
        /**
         * The ordinal is the code: 0 is purchased, 1 cancelled, 2 refunded.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** The state of a code; an unknown code counts as cancelled. */
        public static PurchaseState fromCode(int code) {
            PurchaseState[] states = values();
            // Codes out of range, such as -1 or 3, map to CANCELED instead of throwing.
            if (code < 0 || code >= states.length) {
                return CANCELED;
            }
            return states[code];
        }
    }

    /** Response code of a legacy store request; the ordinal is the code. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Logs the code along with its name, or with unknown outside 0..6, for example 7.
         */
        public static void logResponseCode(int code) {
            ResponseCode[] codes = values();
            Logger.info("BillingConstants", "response code " + code + ": "
                    + (code >= 0 && code < codes.length ? codes[code].name() : "unknown"));
        }
    }
}
