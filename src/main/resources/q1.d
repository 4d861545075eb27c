Win [moneyToWin] within [attempts] spins to win [bonus]. If you fail, you lose [lostMoney]. 
 Play?