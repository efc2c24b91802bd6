package com.prinefen.ezledger.domain.ai
