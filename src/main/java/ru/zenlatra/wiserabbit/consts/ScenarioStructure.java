package ru.zenlatra.wiserabbit.consts;

/**
 * These are single folder names rather than full paths. Changing a value points code at a
 * different folder, so folders created under the old name stop matching.
 */
@SuppressWarnings("unused")
public class ScenarioStructure {

    /**
     * Папка со сценарием
     */
    public static final String SCENARIO_DIRECTORY = "Scenario";

    public static final String REFERENCE_DIRECTORY = "Reference";

    /**
     * Папка для неуспешного выхода
     */
    public static final String FAIL_EXIT_DIRECTORY = "FailExit";

    public static final String UNREMOVE_DIRECTORY = "Unremove";

    /**
     * Папка с помощниками
     */
    public static final String HELPER_DIRECTORY = "Helper";

    /**
     * Папка с клавиатурами
     */
    public static final String KEYBOARD_DIRECTORY = "Keyboard";

    /**
     * Папка с подсказками
     */
    public static final String HINT_DIRECTORY = "Hint";

}
