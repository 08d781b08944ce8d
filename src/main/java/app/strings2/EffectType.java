/*
 * Plain record of an effect's name template, kind and code.
 */
package app.strings2;

public final class EffectType
{
    public String name;
    public int kind;
    public int code;
}
