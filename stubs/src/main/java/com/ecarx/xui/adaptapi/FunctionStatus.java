/* Stand-in for the head unit's ECarX vehicle API (com.ecarx.xui.adaptapi), which no registry serves. */
package com.ecarx.xui.adaptapi;

public enum FunctionStatus {
}
