package com.prinefen.ezledger.data.repository
