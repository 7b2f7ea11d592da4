/*
 * Holds privacy tags as strings plus a list of privacy data entries.
 */
package app.data;

import java.util.List;

public class PrivacyInfo {
    public String adult_tag;
    public String age_tag;
    public String auth_tag;
    public List<String> privacy_data_list;
}
