/*
 * Stand-in for the host platform's catalogue of the functions a condition or formula editor
 * offers, handed to the editor as XML. This build's editors offer no functions beyond the
 * compare operators, so the catalogue is empty.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<String> functionNames = new ArrayList<>();

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String name : functionTypes.functionNames) {
            xml.append("<FunctionType Name=\"").append(name).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
