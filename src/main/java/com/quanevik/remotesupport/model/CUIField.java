/*
 * A form field made of a type and a label; CUIResultField pairs one field with a random id and the
 * user's answer, which starts empty.
 */
package com.quanevik.remotesupport.model;

import java.util.UUID;

public class CUIField {
    String type;
    String label;

    static class CUIResultField {
        final CUIField sourceField;
        UUID id = UUID.randomUUID();

        public CUIResultField(CUIField sourceField) {
            this.sourceField = sourceField;
        }

        String result = "";

    }
}
