/*
 * Adds nothing, so it behaves exactly like IntegrityGuard.
 */
package com.fenvevel.integrity;

public class GuardStub extends IntegrityGuard {
}
