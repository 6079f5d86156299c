/*
 * Checks that ProductOrder takes name, phone, desa and rt from the BuyerProfile. It takes
 * jenis_kelamin, the ship date, the comment and all nine answers from its own arguments.
 */
package com.velmetia.ebsuniv.Models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductOrderTest {

    @Test
    public void orderTakesTheBuyersProfileAndTheAnswers() {
        BuyerProfile buyer = new BuyerProfile();
        buyer.name = "Budi";
        buyer.phone = "+62811";
        buyer.desa = "Sukamaju";
        buyer.rt = "03";
        buyer.jenis_kelamin = "Laki-laki";
        ProductOrder order = new ProductOrder(buyer, "Perempuan", 1700000000000L, "kirim pagi",
                "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9");
        assertEquals("Budi", order.buyer);
        assertEquals("+62811", order.phone);
        assertEquals("Sukamaju", order.desa);
        assertEquals("03", order.rt);
        // the gender given with the order, not the profile's
        assertEquals("Perempuan", order.jenis_kelamin);
        assertEquals(1700000000000L, order.date_ship);
        assertEquals("kirim pagi", order.comment);
        assertEquals("a1", order.jawaban_soal1);
        assertEquals("a9", order.jawaban_soal9);
    }
}
