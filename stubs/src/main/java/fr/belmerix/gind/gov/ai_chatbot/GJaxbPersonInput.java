/* Stand-in for the AI chatbot service's person group to invent: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbPersonInput {

    protected String groupId;

    protected int number;

    protected boolean addPhone;

    protected boolean addWatch;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isAddPhone() {
        return addPhone;
    }

    public void setAddPhone(boolean addPhone) {
        this.addPhone = addPhone;
    }

    public boolean isAddWatch() {
        return addWatch;
    }

    public void setAddWatch(boolean addWatch) {
        this.addWatch = addWatch;
    }
}
