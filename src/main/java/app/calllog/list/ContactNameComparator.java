/*
 * Orders ContactRow objects alphabetically by the contact's display name, ignoring case;
 * LoadCallLogTask sorts its rows with it before handing them to the adapter.
 */
package app.calllog.list;

import java.util.Comparator;

/**
 * a custom comparator that sorts objects by name
 */
public class ContactNameComparator implements Comparator {
    public ContactNameComparator(LoadCallLogTask task) {}

    @Override
    public int compare(Object o, Object o2) {
        CallerAdapter.ContactRow a = (CallerAdapter.ContactRow)o, b = (CallerAdapter.ContactRow)o2;
        return a.contact.displayName.compareToIgnoreCase(b.contact.displayName);
    }
}
