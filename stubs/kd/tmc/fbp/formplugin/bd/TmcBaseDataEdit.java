/*
 * Stand-in for the shared treasury library's base-data form plugin base.
 */
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public abstract class TmcBaseDataEdit extends AbstractBasePlugIn {
}
