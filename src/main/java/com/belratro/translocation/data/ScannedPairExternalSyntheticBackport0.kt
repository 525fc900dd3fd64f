package com.belratro.translocation.data
