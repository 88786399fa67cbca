/*
 * The contract for elements that carry a tip, made of a description, a path and a mark count.
 */
package ru.zenlatra.wiserabbit.models;

public interface IHaveTipElement {
    public String getTipDescription();
    public String getTipPath();
    public int getTipMarks();
}
