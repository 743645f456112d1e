/*
 * Combines every Row field into one hash using the multiply-by-31 scheme. Rows equal in all fields
 * therefore always hash the same.
 */
package com.example.flymestatusbarsizer.ui;

import java.util.Objects;

final class ModuleStatusRowHashing {
    private ModuleStatusRowHashing() {}

    static int hashRow(boolean expanded, boolean first, int type, int tab, int count,
                       Object group, Object title, Object process) {
        // Null group, title or process each contribute 0 through Objects.hashCode.
        int result = Boolean.hashCode(expanded);
        result = 31 * result + Boolean.hashCode(first);
        result = 31 * result + type;
        result = 31 * result + tab;
        result = 31 * result + count;
        result = 31 * result + Objects.hashCode(group);
        result = 31 * result + Objects.hashCode(title);
        result = 31 * result + Objects.hashCode(process);
        return result;
    }
}
