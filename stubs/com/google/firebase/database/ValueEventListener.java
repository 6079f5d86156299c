package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Stand-in (see FirebaseDatabase): told a place's value now and after each change. */
public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
