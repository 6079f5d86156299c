/*
 * Serializable holder of a buyer's contact and identity fields, all public strings; ProductOrder's
 * profile constructor copies each of them except jenis_kelamin, which it takes from its own
 * parameter.
 */
package com.velmetia.ebsuniv.Models;

import java.io.Serializable;

public class BuyerProfile implements Serializable {
    public String name;
    public String address;
    public String email;
    public String phone;
    public String nama_kk;
    public String tempat_lahir;
    public String jenis_kelamin;
    public String pekerjaan;
    public String suku;
    public String propinsi;
    public String kabupaten;
    public String kecamatan;
    public String desa;
    public String rw;
    public String rt;
}
