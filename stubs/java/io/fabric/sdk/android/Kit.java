// Stand-in for Fabric's Kit: a part Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
