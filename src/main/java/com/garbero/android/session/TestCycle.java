package com.garbero.android.session;

import java.io.Serializable;

/**
 * A test cycle of the application, as the login answer lists it; its id rides on each packet.
 */
public class TestCycle implements Serializable {

    /**
     * Explicit, so serialized cycles still read back even when the computed default id would
     * differ.
     */
    private static final long serialVersionUID = 1L;

    final int id;
    final String name;

    public TestCycle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
