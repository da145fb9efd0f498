/*
 * Stand-in for com.smartadserver.android.library.model.SASAdElement (Smart AdServer display SDK,
 * old 6.x API). Not served: the SDK is not on the package registries reachable here (see
 * /work/shared/DEPENDENCIES.md). The stand-in never loads an ad, so no element is ever made; the
 * class exists for the callbacks' signatures.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
