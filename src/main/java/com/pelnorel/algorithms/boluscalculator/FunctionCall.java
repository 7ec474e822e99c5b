package com.pelnorel.algorithms.boluscalculator;

enum FunctionCall {
    compute_recommended_total_bolus,
    compute_carbohydrate_suggestion;

    /**
     * determine an existing representation for {@code value}
     *
     * @param value
     * @return an enum or null if there are no current representation
     */
    public static FunctionCall determineEnum(String value) {
        // Matching ignores case. A null value throws NullPointerException, and an unknown name
        // returns null.
        if (value.equalsIgnoreCase("compute_recommended_total_bolus")) {
            return compute_recommended_total_bolus;
        }

        if (value.equalsIgnoreCase("compute_carbohydrate_suggestion")) {
            return compute_carbohydrate_suggestion;
        }

        return null;
    }
}
