/*
 * Common state of the stored domain objects: the service id and three external values, all plain
 * fields with getters and setters. Subclasses in the domain packages add their own fields, and
 * Gson writes and reads all of them as JSON through its reflective adapter.
 */
package io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object;

public class BASEObjectImpl implements IBASEObject {

    /**
     * Null on a new object; setCockpitId is part of IBASEObject, so code that holds only the
     * interface can assign the service id.
     */
    private String cockpitId;

    private String objexternalkey;

    private String objexternalcontextcode;

    private String objexternalcontentproviderrecordid;

    @Override
    public String getCockpitId() {
        return cockpitId;
    }

    @Override
    public void setCockpitId(String cockpitId) {
        this.cockpitId = cockpitId;
    }

    @Override
    public String getObjexternalkey() {
        return objexternalkey;
    }

    /**
     * The setters for the three external values are not on IBASEObject, so setting them needs the
     * concrete class.
     */
    public void setObjexternalkey(String objexternalkey) {
        this.objexternalkey = objexternalkey;
    }

    @Override
    public String getObjexternalcontextcode() {
        return objexternalcontextcode;
    }

    public void setObjexternalcontextcode(String objexternalcontextcode) {
        this.objexternalcontextcode = objexternalcontextcode;
    }

    @Override
    public String getObjexternalcontentproviderrecordid() {
        return objexternalcontentproviderrecordid;
    }

    public void setObjexternalcontentproviderrecordid(String objexternalcontentproviderrecordid) {
        this.objexternalcontentproviderrecordid = objexternalcontentproviderrecordid;
    }
}
