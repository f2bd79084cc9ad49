/*
 * Part of the host platform stand-in: the data model of an open page.
 */
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {

    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
