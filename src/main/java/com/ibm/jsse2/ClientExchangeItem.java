package com.ibm.jsse2;

// What the client holds of the server's side of the key exchange.
interface ClientExchangeItem {
}
