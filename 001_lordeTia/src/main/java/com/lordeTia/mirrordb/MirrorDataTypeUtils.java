package com.lordeTia.mirrordb;

/**
 * This class extracts the name of the data type and the maximum length of the data type from the given string.
 * It's not strict and will try to extract the information as best as possible.
 * This class is not creating / converting the data types, but just extracting the information.
 */
public final class MirrorDataTypeUtils {

    private MirrorDataTypeUtils() {
    }

    /**
     * Sometimes the data type contains the maximum length of the data type in parentheses,
     * e.g. varchar(100).
     * Often we need to cut it off to get the name of the data type.
     * For example:
     *
     * varchar(100)             -> varchar
     * varchar(100    decimal)  -> varchar
     * double(100, 50)          -> double
     * double(100, 50) decimal  -> double
     * double(100, abc)         -> double
     * double(100, abc) decimal -> double
     * integer)                 -> integer)
     * integer(                 -> integer
     *
     * If the opening parenthesis is missing, the function will return the original string without leading / trailing spaces.
     *
     * @param type The string to extract the name of the data type.
     * @return The name of the data type.
     */
    public static String extractDataTypeName(String type) {
        if (type == null) {
            return null;
        }
        // Removes everything from the first "(" to the end, since ".*" is greedy and "\\)*" may
        // match nothing. That is why trailing words after ")" vanish too, and a lone ")" is kept.
        return type
            .replaceAll("\\(.*\\)*", "")
            .trim();
    }

    public static Integer extractMaxLength(String dataType) {
        if (dataType == null) {
            return null;
        }

        // With neither parenthesis there is no length. A single "(" or ")" is enough to try
        // parsing.
        if (!dataType.contains("(") && !dataType.contains(")")) {
            return null;
        }

        try {
            // Keeps the text after the last "(" up to the next ")", then drops non-digits. For
            // example, "varchar(100)" gives 100, and "integer(" or "integer)" leave "" and give
            // null.
            return Integer.parseInt(dataType
                .replaceAll(".*\\(", "")
                .replaceAll("\\).*", "")
                .replaceAll("[^0-9]*", "")
                .trim());
        } catch (NumberFormatException e) {
            // An empty digit string or a number beyond int range ends here as null.
            return null;
        }
    }
}
