package unnamed;

/**
 * What a script calls back into: commands with inline arguments and status queries.
 */
public interface ScriptHost {
    /**
     * The command takes its inline arguments from the given vm.
     */
    void processCommand(int opcode, ActionVm vm);

    int getStatus(int which);
}
