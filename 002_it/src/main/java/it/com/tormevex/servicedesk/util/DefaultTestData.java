/*
 * Holds the shared constants that the integration tests read: keys, ids and names of the sample
 * service desks, role and group names, user logins with their display names and emails, ordered
 * user arrays, a custom field id and an icon. Every member is public static final, so tests read
 * the values directly and never need an instance. The setup generator in this package takes its
 * users' full names from here. Tests can therefore compare what the product displays against these
 * same strings.
 */
package it.com.tormevex.servicedesk.util;

public class DefaultTestData {

    /**
     * The Kudos project key is upper case, while SERVICE_DESK_LIST holds the display form "Kudos".
     * A test must pick the constant that matches what it compares: the key or the visible name.
     */
    public static final String KUDOS_KEY = "KUDOS";
    /**
     * The service desk id and portal id are both 1. The three request type ids 1, 2 and 3 are
     * distinct, so a test can choose the plain, quick or detailed Kudos type by its id alone.
     */
    public static final int KUDOS_SERVICE_DESK_ID = 1;
    public static final int KUDOS_PORTAL_ID = 1;
    public static final int KUDOS_REQUEST_TYPE_ID = 1;
    public static final int KUDOS_BIG_QUICK_REQUEST_TYPE_ID = 2;
    public static final int KUDOS_BIG_DETAILED_REQUEST_TYPE_ID = 3;
    /**
     * The text after the dash matches the "detailed" type of KUDOS_BIG_DETAILED_REQUEST_TYPE_ID.
     * No code links this name to that id, so a change to one has to be mirrored in the other by
     * hand.
     */
    public static final String KUDOS_BIG_TYPE = "Big Kudos - Detailed";
    public static final String KUDOS_SCREEN_NAME = "Kudos Screen";

    /**
     * Key and name are the same string. getSimplestSetupForIntegrationTest() with no arguments
     * uses ONE_KEY as both the project key and the project name.
     */
    public static final String ONE_KEY = "ONE";
    public static final String ONE_NAME = "ONE";

    public static final String HELPDESK_KEY = "HELPDESK";
    public static final String HELPDESK_NAME = "HelpDesk";

    /**
     * Order matters here: "Kudos" comes before "ONE". Any test that checks a listed order against
     * this array relies on that sequence.
     */
    public static final String[] SERVICE_DESK_LIST = {"Kudos", "ONE"};

    /*
        User Roles
    */
    public static final String USER_ROLE_NAME = "Users";
    /**
     * Role names are display strings that are compared as plain text. Their case and spacing must
     * match what the product shows exactly.
     */
    public static final String ADMIN_ROLE_NAME = "Administrators";
    public static final String CUSTOMERS_ROLE_NAME = "Service Desk Customers";
    public static final String TEAM_ROLE_NAME = "Service Desk Team";
    public static final String DEVELOPER_ROLE_NAME = "Developers";

    /*
       User Groups
    */
    public static final String AGENT_LICENSE_GROUP_NAME = "service-desk-agents";
    /**
     * These group names are the same literals that the setup generator spells out again in
     * JIRA_USER_ACCESS and JIRA_USER_DEV_ADMIN_ACCESS. It does not refer to these constants, so
     * renaming a group means changing both places.
     */
    public static final String JIRA_USERS_GROUP_NAME = "jira-users";
    public static final String JIRA_DEVELOPERS_GROUP_NAME = "jira-developers";
    public static final String JIRA_ADMINISTRATORS_GROUP_NAME = "jira-administrators";

    /*
        Users to test with

        Patricia (agent, project manager)
        Ashton (agent, administrator)
        Admin
        Waldo (customer)
        Ronald (customer, reporter)
    */

    public static final String ASHTON_FULL_NAME = "Ashton Administrator";
    /**
     * Full names are the display text shown for each user. ADMIN_FULL_NAME, BRAD_FULL_NAME and
     * DILBERT_FULL_NAME equal their login strings, so for those three users a match on the display
     * name is also a match on the login.
     */
    public static final String PATRICIA_FULL_NAME = "Patricia Project Manager";
    public static final String ADMIN_FULL_NAME = "admin";
    public static final String WALDO_FULL_NAME = "Waldo See Waldo Does";
    public static final String RONALD_FULL_NAME = "Ronald Dinyo";
    public static final String BRAD_FULL_NAME = "brad";
    public static final String DILBERT_FULL_NAME = "dilbert";
    public static final String PHB_FULL_NAME = "Pointy Haired Boxx";

    /**
     * Login names. The setup generator repeats these literals both as the usernames and as the
     * passwords. AGENT has no matching full-name or email constant in this class.
     */
    public static final String ASHTON = "ashton";
    public static final String PATRICIA = "patricia";
    public static final String ADMIN = "admin";
    public static final String WALDO = "waldo";
    public static final String RONALD = "ronald";
    public static final String DILBERT = "dilbert";
    public static final String PHB = "phb";
    public static final String BRAD = "brad";
    public static final String AGENT = "agent";

    public static final String ASHTON_EMAIL = "ashton@example.com";
    public static final String ADMIN_EMAIL = "admin@example.com";
    public static final String PATRICIA_EMAIL = "patricia@example.com";
    public static final String WALDO_EMAIL = "waldo@example.com";
    public static final String RONALD_EMAIL = "ronald@example.com";
    public static final String BRAD_EMAIL = "brad@example.com";
    public static final String DILBERT_EMAIL = "dilbert@example.com";

    //Users groups
    public static final String[] ALL_USERS = {ASHTON, PATRICIA, ADMIN, WALDO, RONALD, PHB, DILBERT, BRAD};

    /**
     * Index i holds the display name of the user at index i of ALL_USERS. For example, index 5
     * pairs PHB with "Pointy Haired Boxx". The last two entries use the login constants, whose
     * strings equal BRAD_FULL_NAME and DILBERT_FULL_NAME.
     */
    public static final String[] ALL_USERS_WITH_FULL_NAME = {ASHTON_FULL_NAME, PATRICIA_FULL_NAME, ADMIN_FULL_NAME, WALDO_FULL_NAME, RONALD_FULL_NAME, PHB_FULL_NAME, DILBERT, BRAD};

    /**
     * Admin comes first in both agent arrays, and the two arrays correspond index by index: login
     * to full name.
     */
    public static final String[] AGENTS = {ADMIN, ASHTON, PATRICIA};
    public static final String[] AGENTS_WITH_FULL_NAME = {ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME};
    /**
     * Both arrays hold the same three names in different orders. Sorted without regard to case,
     * "admin" < "Ashton Administrator" < "Patricia Project Manager", which is the order of the
     * alphabetical variant. The first array places Patricia before Ashton.
     */
    public static final String[] CUSTOMERS_WITH_FULL_NAME = {ADMIN_FULL_NAME, PATRICIA_FULL_NAME, ASHTON_FULL_NAME};
    public static final String[] CUSTOMERS_WITH_FULL_NAME_ALPHABETICAL_ORDER = {ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME};

    /**
     * Both entries also appear in AGENTS_WITH_FULL_NAME, and in the same order.
     */
    public static final String[] ADMINS_WITH_FULL_NAME = {ADMIN_FULL_NAME, ASHTON_FULL_NAME};

    public static final int GIFTS_FIELD_ID = 10001;
    /**
     * The field key is the prefix plus the numeric id, so 10001 gives "customfield_10001".
     * Changing GIFTS_FIELD_ID updates the name automatically.
     */
    public static final String GIFT_FIELD_NAME = "customfield_" + Integer.toString(GIFTS_FIELD_ID);


    /**
     * Unlike the numeric ids above, the icon id is stored as a String.
     */
    public static final String KUDOS_ICON_ID = "1";

    //Base64-encoded icon image
    public static final String KUDOS_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAALi0lEQVR42sVZe1RU5Rb/7l21Vqu8f/SwREBmeA+vYWbOjJpGaljm+0Hp1co0s6zMNCtFHgMyIAJqCZJWpiCvtAQBhS4a4swwMwwM78cgSnZvS0wFJVFU2Hd/3wiC8pgBWp21fs4wZ8759m/v3/7t74xEGlxIKLigQjInpoQsji0dFEvuYemecva6LFb/dMSR8lfTz9SEFRQbcwxV9fW6cuN1ZYmx80yJETRlxhtl1fWNSoMxP1tdu+vLjMrXV8YX204M0RCXTSriFaAmXXFYiu437puVJK/yMmlrvzsgbt7uQHSStlvtj11raZ7b0PhbYp6urnF/blVHYHIprNijhznRReAbrgWfMA3DS/h+5nYdvBGrh88TSmHv8Uo4UVh38VRRXcbuzMrli3bqnvbcoiYUwyKgrGsmADAwOu/86+b1Kx9X1p2ritssh6VfFcF4uQbc/NUMXlvU4B1YCOKgQpD0AP0MM82+I9isZp+9vqsIkABglf6XqaqNWBFfbI3nCH53aAQKaq8OEHgnaWm+ulhfWV8jTzHANIWGBYJZA5Qf4D0sAocQIiFXvMekUA3IU8tAW25sSjpVvQGr9wgSHTkC7e3toy9c+C25qakJDOeaYUq4Hlw3KUEWbHngfYFWQ3CPSHx2JRRX1hd89F2JB5IjeG54BFpbW6XnzjfWXW2+Bl1Hw8U2eFGhA1GgekQIdEGMMnPdrAJscCiqMDbvSK94zWtLIREHDZFAS0vzjIbzjc032m7Bg0da4UUQYBVGkkAXaJ9Mw8Y/VWSExLzqj2lz90eiXwItzc2vnGu80Hbr9h3o67jedgd8txWNeBW6QBteGqyBLHUtJbFOGFDYp5z6JPBna6sYM9/SX/Bdx9qD1cDfWMAa8q8g4R1gana0aYjLqlhKe2JgGzW2kM6OO8+g5s/euNkOgx2XrrVDWHoDePirhuRE5oA6lU+Ylg3DjQcNYsEDJO4T8FexClxu+j3tast1sOTYnfsruG0epB9wVki3lgC31dD9yt7LtYOS8MCeWILzBid8+awo3eNUTg8RoL57VHXW78rlS2DpcbejE/4dV4ozQdV3ECFFCB3IPvgOpAs/AW7mcpDOWwOylTtBFlAA0tCSQUm4bFJD9NEKOKasVXj0mNjsHywTmR2lG1VR29Bw9+5dGMqRcOZ3XKSPKoToQeZ/CrhX3wKJ0AMkXm6mV6E7e8/5vALSdammagwyK2g/4NS+ue57g0vXoOvO/t7s8nVtrddgqAfKD9wflJFch684qX1fw2BdQSIRIyS9gWS48c+DbGMGVkI/qL2u22+AfL0xgToS3YCyfYdvuOYx3Nuc7ejoGDKBvMorD/UBF1YK3GufY/CC7oA5jgOhUAgCQddnHDsvnbUCCRQz6xxo+0GH3Umd8dbqvcUOdD7gdlZNthwqmXOt+QoM54jJPs+2Fz2Dl32wHyQiIUjE9zNPg58/fz5s2rQJpFIpiOk5sQgksolMarTBB6oC3XIEpZRB8qlqOVUOQUYE9+iH7txuH3LwF1tuwdRwHWZH3a17qf9J4CZNQwJevSTj4uICsbGx7Lrp06czQuwcEpX5bTRdF1Zmavx+thu+EVraC5WvROoeJQtitE/VNVz4bajBX/3zNqz8pgL1r7pvl1QKs1eZGvYBzYtEIvDx8YEFCxaYst+rH9yBm/ACSBdvBukXx/u1WGqrR07XdHyWYOCofGY1Xfqj8w5aodm428mG2LHiJliwy9CreWn2ZCtiTC7zYMP2IOHp6dn3eW8vEAt4JiJrD/XZ2LSZQ9PK4Pvcqk/JjwU1EdHpVTArpgQWfWkwCwsxaCoZGrhXT+9H/co2pqOeJ6AkvPsl0C8oaU4G0vkfgmz9YeZgfTU13Se9GaeHHE3dDwS1lEv/oB5OgzEX4gc3cbTcVD6+fgNmv1+IvUE69z2QfXbMNBOYI/Wz7caZ8PI2HfyiN5aT0qr6s/QZlj7yDWfPwhpvsX+fuh8cJieSfnIYOEX54GshAfoYiwQuEV258RrtaslwNmNhBpB9dJBlkVniUAkwzReb9ThKq3BMVdtGlIb6jilhxUgAR36w5ZCGYPBb8oF7YTo2oOcQgr9PQLY2FQmUm7Wud0AROlFtJykwVMMkRSZ4B2eAWG4ZJCEZIAo7Dty81UOUTk8CiPXx7H7mrO0ReBR+OF3aSX4pVd8QREvBLsIR+NtcLEOMMzi97wmc0HsYwdMGloBYJgH7QDfgb3c2a21bhT0kFBy5RYqqDL8Kd02EcRE2eIJnNnjRdsAPdADReBFwIsmwCHDeEvB+UQT8CHvgRZqx9jY7BB/StSeuEE1ZXcHUr2eBTbg1nnQwD5G40HZ78JiB1uc1vOAp6D0Ei4TAi7E3a327CB4IooWQU6SpJdmqxq/eTFoN1mHPmU9gBx9c3vIckeC7KuCwXoBVNY+ALSZ78h5fHGTVmSQ249ySsONRYLX1GbMuplmy3+jKdMsw3OwLJeD5sgilY88qa04MY8NGw9spqyE575ycrIqvsjlcmH15XLhJVwMGj7LhK5yYXjnhCGQfE0D7x+FTV7Ozzwhgsr/MiwN5snEqmRiiIz9ra7Kej5vCSjOg7jH7gkVeIPUcGenQ+7gu9TRb+136d9zuCrl6ZeOCGMMT7Pf5uGMNy/0zgweWEere8UN3VvKRCt59nhBt03zpUNBe9UtYBukFDbvpz47sPxf8dpY+mVtc8IdDpDPKiPfwhVGo+yBnEE2QDN8yRfdcx8+r283MNg+m/+cg4UxS52cHaiTsiYw+1NNnyyxlY8S7aR8wffVpmTOHZ5nUaWjWRc+Lwek9d+BHWx68jcIKpu59FVSG+txJoVr2U2M3gXf2lI/JL1VfcYh0RZ3Z3b8QF3J5wxPGCzgmH4vgZQLNurePiN2HH+Jk0nykZcFTg7EOGwNJqjRQpNVP7vqFrscPW0py6FTJhpDscBgT+qTpQpohXNB9rhDcZ3uDhwVwn+PNGt75bQ/mMvxwkwVbmvWezrM0cRWc1BsOiYMKCBek6U1AFKgj0uj3H1VVnlZP37cQ2Y7u1QO0EpaCBRxz7+/IoQXeNbjcYySgrFBdnPPNGiv3LScxZm1vAuODDcRWPpe8nrhEcLpM0+KCo9rWku3FXwQqZxuFDaQVHoOArJB5Y0O8CResfJiALLiEuCiWkDFb/0mCs8IXZWhP4MX2SGLc3xY8dUSrraNh18/7IFGZGmyteJLwwycNTMBu2zPERmFN4n/ZvzbxzBEYF85DEjZ/S+bpXArN3gHZ+tyvnaIExDb8WeIQMXlgArzI5whejCSsKIlPftJkg9N2d8s2e8MElS6VDc38veD/QZPK22ZrHgG8CSOBNyIROTuWnTQoWyfvmcHciY7yv04yfOY2btiwaeoMJhuaeRo8jckiAiYSPGK19SnydsoaTlOpL/n0JzlKyp7tBgfb+FkKG8UY5vPLEt8HVbnuv0FZioVUBdiD3fFYTKALmBXC7Z78RKr6R8UJ/ck//Q6uxEe6cSxbvYaexTrnMWmOxcCn7Z0HKcqjkFuSd3DGtwttaOJoAnvGMWQCFLZYRlyMvJG0yi23OG8/utSNd1M3YLnFSASDQLfAUjNCpurwH5IHPUf1TStIyTtud4PFCe8AmkVnfpkye8NP/i+i8+A6Y/qMYVACzgo/JDAKv2jTD8aSsWGj0KmsyPwDfs778r+R55bklu3L/75jzeF18NLemeCxQ4wBO2GF7BghClotXoQDCGKEMDneF1akvMf288eLc84mqZK/Wp6yUuYYxUe5Ps7uzYu07mf90cQ+YkJ/BLREFJJEvEJ2I/YMgjjiFLiDOAZGk5eifnjki4Rq7kDO+fUn1HWpx7W60gztfy4eOvPjzQMFyZ0UCQWH249qTlzO1hZW52hqMvBJKlCeXD9l9s7MUS5BO4ljQDTxkMcOuq4Q1xWGfovx0n2QaSvxfxhyCF5rcjpVAAAAAElFTkSuQmCC";

    //TestSetup things
    public static final String ONE_IT_HELP_REQUEST_TYPE_NAME = "Get IT help";

}
