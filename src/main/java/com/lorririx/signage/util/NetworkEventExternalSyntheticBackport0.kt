package com.lorririx.signage.util

/* synthetic */ class NetworkEventExternalSyntheticBackport0
