/*
 * Definition data: name with a '#' marker, code and format, read by Ability.
 */
package game.core;

public final class AbilityDef {
    public String name;
    public int code;
    public int format;
}
