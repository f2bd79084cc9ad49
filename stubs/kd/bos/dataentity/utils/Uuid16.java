/*
 * Stand-in for the host platform's short unique id: 16 characters, fresh on each create.
 */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public String toString() {
        return text;
    }
}
