/*
 * Pairs a code with a display name and a mutable favorite flag. Equality and hashing use only the
 * code, so lists and sets treat entries with the same code but a different name or flag as the
 * same one.
 */
package com.example.jaitsign.data.initSet;

import java.io.Serializable;
import java.util.Objects;

/**
 * A code with its display name (department, ward, doctor, form); equal by code.
 */
public class CodeName implements Serializable {
    private String code;
    private String name;
    /**
     * Not set by the constructor, so it starts false and changes only through setFavorite.
     */
    private boolean favorite;

    public CodeName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CodeName && Objects.equals(code, ((CodeName) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
