/**
 * Runs two caller-supplied steps in a fixed order; if writing the terminal result throws, the
 * journal-removal step never runs.
 */
public final class RecoveryCompletion {
    private RecoveryCompletion() {
    }

    public static void finish(Step writeTerminalResult, Step removeJournal) throws Exception {
        if (writeTerminalResult == null || removeJournal == null) {
            throw new IllegalArgumentException("RECOVERY_STEPS_REQUIRED");
        }
        writeTerminalResult.perform();
        removeJournal.perform();
    }

    public interface Step {
        void perform() throws Exception;
    }
}
