/*
 * Callbacks the binders use to set and clear the calling pid and to quit the app.
 */
package com.renletro.ipc;

public interface IpcController {
    void clearIPCInvokePid();
    void quitApp();
    void setIPCInvokePid(int pid);
}
