/*
 * Public-field bean that DataSnapshot.getValue fills from a node under Users. The profile screens
 * read its name, EBS, status, email, gender, date of birth, city, country, picture and number
 * fields.
 */
package com.velmetia.ebsuniv.Models;

import java.io.Serializable;

public class Users_get_set implements Serializable {
    public String user_name;
    public String id_ebs;
    public String username_ebs;
    public String peringkat_ebs;
    public String user_email;
    public String user_pic;
    public String user_id;
    public String user_gender;
    public String user_country;
    public String user_city;
    public String user_dob;
    public String user_status;

    public int imagecolor;
    public boolean is_seleted;
    public boolean isexists;
    public String sender_id ;
    public Boolean online ;
    public String notification;
    public String friend_status;
    public String number;
    public String token;
    public String role;



    /**
     * Firebase needs this public no-argument constructor to map a snapshot onto the class.
     */
    public Users_get_set() {
    }

}
