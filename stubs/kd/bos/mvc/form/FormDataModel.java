/*
 * Part of the host platform stand-in: the data model of an open page.
 */
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
