package com.lorrilia.helpers;

/**
 * One mail-to address of a vendor, as a row of the office's list gives it. An empty rn marks the
 * "(Please Select)" placeholder, whose label stands in the id.
 */
public class VendorMailTo
{
    private final String rn, id, description, company, street, city, state, zip;

    public VendorMailTo(String rn, String id, String description, String company, String street, String city, String state, String zip)
    {
        this.rn = rn;
        this.id = id;
        this.description = description;
        this.company = company;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
    }

    public String getRn(){ return rn; }
    public String getId(){ return id; }
    public String getDescription(){ return description; }
    public String getCompany(){ return company; }
    public String getStreet(){ return street; }
    public String getCity(){ return city; }
    public String getState(){ return state; }
    public String getZip(){ return zip; }

    /**
     * The closed spinner's text: the id, and the description after it when there is one.
     */
    @Override
    public String toString()
    {
        return description.trim().equals("") ? id : id + " - " + description;
    }
}
