/*
 * Stand-in for the host platform's filter that the opener of a list hands to it.
 */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}
