/*
 * Form id and title with getters only; with no setters or constructor, only reflection such as
 * Gson fills them.
 */
package io.quavomex.adapter.facade.model.forms;

public class CockpitForm {

    private String id;

    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
