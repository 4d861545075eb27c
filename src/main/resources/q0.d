Stop on [fruitName] [countToWin] times within [attempts] spins to win [bonus]. If you fail, you lose [lostMoney]. 
 Play?