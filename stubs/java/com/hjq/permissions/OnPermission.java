// Stand-in for the XXPermissions library's callback, which no registry here serves.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /** Some or all were granted; isAll tells whether every one was. */
    void hasPermission(List<String> granted, boolean isAll);

    /** None was granted; quick when the system will not ask for any of them again. */
    void noPermission(List<String> denied, boolean quick);
}
