package app.launcher;

import android.os.IInterface;

/** AIDL-интерфейс исполнителя shell-команд. */
public interface IShellCommandExecutor extends IInterface {}
