/*
 * Holds a mutable display name paired with a link string, both settable after construction.
 */
package dorsavel.radio.belgium;

public class NamedLink
{
    private String link;
    private String name;

    public String getLink() { return link; }
    public String getName() { return name; }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Takes the name first and the link second, the reverse of the field order.
     */
    public NamedLink(String name, String link)
    {
        super();
        this.link = link;
        this.name = name;
    }

    public void setLink(String link)
    {
        this.link = link;
    }
}
