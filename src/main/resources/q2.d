Line up three [fruitName] within [attempts] spins to win [bonus]. If you fail, you lose [lostMoney]. 
 Play?