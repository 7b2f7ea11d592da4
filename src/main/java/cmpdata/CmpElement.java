package cmpdata;

import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPElementType;

import org.json.JSONArray;

/**
 * One purpose or vendor of a custom CMP rule, with its current value ("1" on, "0" off).
 */
public class CmpElement {
    public CustomCMPElementType elementType;
    public String id;
    public String name;
    public String value;
    public boolean display;
    /** ids of the elements whose value this one's change recomputes */
    public JSONArray affectArray;
    /** ids of the elements that all must be on for this one to be on */
    public JSONArray affectedArray;
}
