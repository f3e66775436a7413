/*
 * Stand-in for the business platform's filter condition, as a filter setting stores it in JSON
 * ({"filterRow":[{"leftBracket":"(","fieldName":...,"rightBracket":")"}, ...]}).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
