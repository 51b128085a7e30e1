package com.ibm.jsse2;

// A key of the server's side of the key exchange.
interface ServerExchangeItem {
}
