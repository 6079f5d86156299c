/*
 * Serializable record of one order: buyer fields copied from a BuyerProfile, nine answer strings,
 * a comment, a shipping date, status and money fields, and two timestamps. The profile constructor
 * fills the buyer, answer, comment and date fields. status, total_fees and tax stay null until
 * they are set directly, which is possible because every field is public.
 */
package com.velmetia.ebsuniv.Models;

import java.io.Serializable;

public class ProductOrder implements Serializable {

    public String buyer;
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

    public String jawaban_soal1;
    public String jawaban_soal2;
    public String jawaban_soal3;
    public String jawaban_soal4;
    public String jawaban_soal5;
    public String jawaban_soal6;
    public String jawaban_soal7;
    public String jawaban_soal8;
    public String jawaban_soal9;

    public String comment;
    /**
     * Primitive, so it is 0 rather than null when the no-argument constructor is used.
     */
    public long date_ship;
    public String status;
    public Double total_fees;
    public Double tax;


    public String shipping;

    /**
     * Both stamps read the clock when the object is built, so a new order starts with created_at
     * and last_update at about the same instant.
     */
    public Long created_at = System.currentTimeMillis();
    public Long last_update = System.currentTimeMillis();

    /**
     * Leaves every field at its default apart from the two timestamps set above.
     */
    public ProductOrder(){}

    //constructor for buyer profile
    public ProductOrder(BuyerProfile buyerProfile, String jenis_kelamin, long date_ship, String comment, String jawaban_soal1, String jawaban_soal2, String jawaban_soal3, String jawaban_soal4, String jawaban_soal5, String jawaban_soal6, String jawaban_soal7,String jawaban_soal8, String jawaban_soal9) {
        // buyerProfile must not be null; its name lands in buyer, and the other fields keep their
        // own names.
        this.buyer = buyerProfile.name;
        this.address = buyerProfile.address;
        this.email = buyerProfile.email;
        this.phone = buyerProfile.phone;
        this.nama_kk = buyerProfile.nama_kk;
        this.tempat_lahir = buyerProfile.tempat_lahir;
        // Gender comes from the argument, not from buyerProfile.jenis_kelamin.
        this.jenis_kelamin = jenis_kelamin;
        this.pekerjaan = buyerProfile.pekerjaan;
        this.suku = buyerProfile.suku;
        this.propinsi = buyerProfile.propinsi;
        this.kabupaten = buyerProfile.kabupaten;
        this.kecamatan = buyerProfile.kecamatan;
        this.desa = buyerProfile.desa;
        this.rw = buyerProfile.rw;
        this.rt = buyerProfile.rt;

        this.jawaban_soal1 = jawaban_soal1;
        this.jawaban_soal2 = jawaban_soal2;
        this.jawaban_soal3 = jawaban_soal3;
        this.jawaban_soal4 = jawaban_soal4;
        this.jawaban_soal5 = jawaban_soal5;
        this.jawaban_soal6 = jawaban_soal6;
        this.jawaban_soal7 = jawaban_soal7;
        this.jawaban_soal8 = jawaban_soal8;
        this.jawaban_soal9 = jawaban_soal9;

        this.shipping = shipping;
        this.date_ship = date_ship;
        this.comment = comment;


    }

}
