package com.fentario.OBSDK.Entities;

/**
 * What the server's answers parse into: recommendations or an error.
 */
public abstract class OBBaseEntity {
}
