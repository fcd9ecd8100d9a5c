/*
 * Defines four enums: sheen, finish, transparency and lighting type. Each pairs every constant
 * with a fixed integer code set by its constructor. getCode returns that code, and valueByCode
 * maps an int back to a constant, logging a warning and returning null when no constant matches.
 * The codes here follow declaration order, but lookups compare the code field and not ordinal(),
 * so reordering the constants leaves the mapping unchanged.
 */
package com.gartaro;

import android.util.Log;

public class CBEnums {
    static public enum Sheen {
        SheenMatte(0),
        SheenEggshell(1),
        SheenSatin(2),
        SheenSemiGloss(3),
        SheenGloss(4),
        SheenHighGloss(5);

        /**
         * Fixed for each constant. getCode returns this value and valueByCode compares against it.
         */
        private int code;

        private Sheen(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans values() in order. valueByCode(2) returns SheenSatin, while 6 or -1 logs the
         * warning and returns null, so callers must handle null.
         */
        public static Sheen valueByCode(int code) {
            for (Sheen sheen : Sheen.values()) {
                if (sheen.code == code) {
                    return sheen;
                }
            }
            Log.w("CBEnums", "Unknown sheen: code="+code);
            return null;
        }
    }

    /**
     * Codes run from 0 to 18 without gaps, and FinishNone is 0.
     */
    static public enum Finish {
        FinishNone(0),
        FinishAgedPatina(1),
        FinishAntiqueLeather(2),
        FinishBrightCanvas(3),
        FinishMatte(4),
        FinishChalkboard(5),
        FinishWhiteboard(6),
        FinishCrackle(7),
        FinishFrosted(8),
        FinishGlitter(9),
        FinishGlowInTheDark(10),
        FinishSand(11),
        FinishHammered(12),
        FinishDenim(13),
        FinishMetallic(14),
        FinishRiverRock(15),
        FinishSlipResistant(16),
        FinishSuede(17),
        FinishWetLook(18);

        private int code;

        private Finish(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Works the same way as Sheen: 13 returns FinishDenim, and 19 or above returns null.
         */
        public static Finish valueByCode(int code) {
            for (Finish finish : Finish.values()) {
                if (finish.code == code) {
                    return finish;
                }
            }
            Log.w("CBEnums", "Unknown sheen: code=" + code);
            return null;
        }
    }

    static public enum Transparency {
        TransparencyNone(0),
        TransparencyClear(1),
        TransparencyTranslucent(2),
        TransparencyTransparent(3),
        TransparencySemiTransparent(4),
        TransparencySolid(5),
        TransparencyUltraSolid(6);

        private int code;

        private Transparency(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code outside 0 to 6 returns null.
         */
        public static Transparency valueByCode(int code) {
            for (Transparency transparency : Transparency.values()) {
                if (transparency.code == code) {
                    return transparency;
                }
            }
            Log.w("CBEnums", "Unknown sheen: code=" + code);
            return null;
        }
    }

    static public enum LightingType {
        LightingTypeNone(0),
        LightingTypeIncandescent(1),
        LightingTypeFluorescent(2),
        LightingTypeLEDWhite(3),
        LightingTypeLEDWarm(4),
        LightingTypeDaylightMorning(5),
        LightingTypeDaylight(6),
        LightingTypeDaylightEvening(7),
        LightingTypeDaylightOvercast(8);

        private int code;

        private LightingType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * 8 returns LightingTypeDaylightOvercast, and 9 returns null.
         */
        public static LightingType valueByCode(int code) {
            for (LightingType type : LightingType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            Log.w("CBEnums", "Unknown sheen: code=" + code);
            return null;
        }
    }
}
