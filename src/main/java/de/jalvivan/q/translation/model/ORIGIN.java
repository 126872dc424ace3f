package de.jalvivan.q.translation.model;

/**
 * for all Text entities this enumeration marks how this particular text
 * has been entered into the repository.
 */
public enum ORIGIN {
    IMPORT_FULLMATCH,
    IMPORT_KEYMATCH,
    IMPORT_TEXTMATCH,
    DUPLICATE_AUTOFILL,
    TRANSLATE;

    /**
     * True if this value is among the arguments. With no arguments it is always false.
     */
    public final boolean matchesAny(ORIGIN... origins) {
        for (ORIGIN origin : origins)
            if (this == origin)
                return true;
        return false;
    }
}
