/*
 * Wraps a single rule's text in a mutable String field; the no-argument constructor leaves it null
 * until setRuleText is called.
 */
package com.draravex.esports786.DataHolder;

public class MatchRulesListDataHolder {
    String ruleText;

    public MatchRulesListDataHolder(String ruleText) {
        this.ruleText = ruleText;
    }

    public MatchRulesListDataHolder() {
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }
}
