Win 500 credits to finish the first level. 
 Bet with 4 and 6, spin with 5, see the paytable with 0.