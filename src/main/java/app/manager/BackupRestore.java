package app.manager;

public class BackupRestore {
}
