package de.priritor.reconfigure.frontenddefinition;

/** Encapsulates the information necessary for a function to be run on the client */
public class JavascriptFunctionModel {

    private final String name;
    private final String[] args;
    private final String code;

    /**
     * The args array is stored and returned as-is, without a copy. Changing it from outside also
     * changes this model.
     */
    public JavascriptFunctionModel(String name, String[] args, String code) {
        this.name = name;
        this.args = args;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String[] getArgs() {
        return args;
    }

    public String getCode() {
        return code;
    }
}
