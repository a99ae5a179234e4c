/*
 * Empty marker class with no members and no state.
 */
package com.pellavio.app;

public final class SecureChatApplication_ComponentTreeDeps {
}
